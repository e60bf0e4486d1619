/*
 * Event plug-in that answers with its first parameter upper-cased and return code 7, keeping the
 * raw parameter in seen and counting down ran so a test can await an asynchronous run.
 */
package oct.omm;

import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import oct.omm.common.OmsObList;
import oct.omm.servapp.OmsEvent;

/** Plug-in used by EventTest: echoes its first parameter, upper-cased, with return code 7. */
public class EventPlugin {
    static volatile CountDownLatch ran = new CountDownLatch(1);
    static volatile String seen;

    public void echo(OmsEvent evt, ResourceBundle prop) {
        OmsObList res = new OmsObList();
        res.addElement(((String) evt.getParam(0)).toUpperCase());
        evt.setResultObject(res);
        evt.setRC(7);
        seen = (String) evt.getParam(0);
        ran.countDown();
    }
}
