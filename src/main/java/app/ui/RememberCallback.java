/*
 * Adapts a one-argument Boolean callback to the two-argument store callback by passing the fixed
 * channel name first.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class RememberCallback implements Function1 {
   public final Function2 store;
   public final String channel;

   public RememberCallback(Function2 store, String channel) {
      super();
      this.store = store;
      this.channel = channel;
   }

   @Override
   public final Object invoke(Object value) {
      // A value that is not a Boolean fails this cast with ClassCastException, while null passes
      // through unchanged.
      Boolean result = (Boolean) value;
      this.store.invoke(this.channel, result);
      return Unit.INSTANCE;
   }
}
