/*
 * Timer task that marks the session cancelled, sets its status to 6 and wakes its listener.
 */
import java.util.TimerTask;

final class CancelTask extends TimerTask {
    private Session session;

    CancelTask(Session session) {
        this.session = session;
    }

    public final void run() {
        Session.setCancelled(session, true);
        Session.setStatus(session, (byte) 6);
        Session.getListener(session).wake();
    }
}
