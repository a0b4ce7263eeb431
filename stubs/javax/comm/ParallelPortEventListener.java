// Stand-in for javax.comm (Java Communications API), which no registry serves: receiver of
// ParallelPortEvents (implemented by jpos.PortComm.LptComm).
package javax.comm;

import java.util.EventListener;

public interface ParallelPortEventListener extends EventListener {
    void parallelEvent(ParallelPortEvent ev);
}
