/*
 * Binder that exposes the PttService instance through its service field.
 */
package app.ui;

import android.os.Binder;

import com.echo.client.PttService;

public final class ServiceBinder extends Binder {

    public final PttService service;

    public ServiceBinder(PttService service) {
        this.service = service;
    }
}
