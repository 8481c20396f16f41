/*
 * Timer task that marks the session finished, sets its status to 6 and wakes its listener.
 */
import java.util.TimerTask;

final class FinishTask extends TimerTask {
    private Session session;

    FinishTask(Session session) {
        this.session = session;
    }

    public final void run() {
        Session.setFinished(session, true);
        Session.setStatus(session, (byte) 6);
        Session.getListener(session).wake();
    }
}
