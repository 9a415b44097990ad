// SKELETON - to be written
package kd.ai.aicc.core;

public class XfWebSocketRunner {
    public void run(Executor.TaskRunner runner) { throw new UnsupportedOperationException(); }
}
