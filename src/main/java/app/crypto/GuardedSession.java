/*
 * Wraps a Seos Session together with the secure element connection it runs over, so that command
 * execution, reselection and selection results are refused once either the wrapper or the wrapped
 * session is closed. Closing the wrapper closes both the session and the connection.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.SessionBase;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorator for {@link Session} to prevent access after it was closed.
 */
public class GuardedSession implements SessionBase, Session {
   private static final Logger LOG = LoggerFactory.getLogger(GuardedSession.class);

   private final SecureElementConnection connection;
   private final Session session;
   private boolean open;

   public GuardedSession(final SecureElementConnection connection, final Session session) {
      this.connection = connection;
      this.session = session;
      this.open = true;
   }

   /**
    * Guard used by every delegating call; it throws ApiException with API_SESSION_CLOSED instead
    * of reaching a closed session.
    */
   private void ensureOpen() {
      if (!isSessionOpen()) {
         throw new ApiException(InternalErrorCode.API_SESSION_CLOSED);
      }
   }

   @Override
   public void close() {
      // Runs at most once, because the flag drops before the underlying close calls, so a repeated
      // close, or one after a failing session.close, does nothing. If the wrapped session already
      // reports closed, the connection is left open.
      if (isSessionOpen()) {
         open = false; // set closed flag first
         session.close();
         connection.close();
      }
   }

   @Override
   public <T> CommandResult<T> execute(final Command<T> command) {
      ensureOpen();
      return session.execute(command);
   }

   @Override
   public boolean isOpen() {
      return isSessionOpen();
   }

   @Override
   public boolean isSessionOpen() {
      return open && session.isOpen();
   }

   @Override
   public void reSelect(final SessionParameters retrySessionParameters) throws SessionException {
      ensureOpen();
      session.reSelect(retrySessionParameters);
   }

   @Override
   public SelectionResult selectionResult() {
      ensureOpen();
      return session.selectionResult();
   }
}
