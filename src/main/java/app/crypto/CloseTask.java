/*
 * Stops a BleOpeningController's session when run, either deferring the shutdown behind a restart
 * or tearing the whole session context down, depending on what the session lease reports.
 */
package app.crypto;

import kotlin.jvm.functions.Function0;

public final class CloseTask implements Runnable {
   public final BleOpeningController connection;
   public final Function0 callback;

   public CloseTask(BleOpeningController connection, Function0 callback) {
      this.connection = connection;
      this.callback = callback;
   }

   @Override
   public final void run() {
      // When the lease allows stopping, the session is stopped but nothing is released, and the
      // callback waits as the pending action for the flagged restart.
      if (BleOpeningController.getSessionLeaseOf(this.connection).canStop(this.connection))
      {
         BleOpeningController.stopSession(this.connection);
         BleOpeningController.setRestartPending(this.connection, true);
         BleOpeningController.setPendingAction(this.connection, this.callback);
      } else {
         this.connection.getSessionContext().getScanner().stop();
         BleOpeningController.stopSession(this.connection);
         BleOpeningController.SessionContext sessionContext = this.connection.getSessionContext();
         sessionContext.setClosed(true);
         sessionContext.getBleHandle().destroy();
         sessionContext.getScanner().release();
         sessionContext.getReaders().clear();
         sessionContext.getTimer().cancel();
         BleOpeningController.getBleConnectionOf(this.connection).setListener(null);
         boolean executed = false;
         // A stored pending action takes precedence: this task's callback runs only when there is
         // none or it returned null.
         Function0 pendingCallback = BleOpeningController.getPendingAction(this.connection);
         if (pendingCallback != null) {
            executed = pendingCallback.invoke() != null;
         }

         if (!executed && this.callback != null) {
            this.callback.invoke();
         }

      }
   }
}
