// Stand-in for javax.comm (Java Communications API), which no registry serves: receiver of
// SerialPortEvents (implemented by jpos.PortComm.SerialComm).
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
    void serialEvent(SerialPortEvent ev);
}
