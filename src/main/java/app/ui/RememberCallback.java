package app.ui;

import functions.Function1;
import functions.Function2;
import lang.Unit;

/**
 * Adds the channel, so store receives (channel, flag). The value must be a Boolean.
 */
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
      Boolean result = (Boolean) value;
      this.store.invoke(this.channel, result);
      return Unit.INSTANCE;
   }
}
