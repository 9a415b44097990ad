// Stands in for the host platform's GAI app service, reached as "ai"/"gai"/"GaiLlmService" through
// DispatchServiceHelper, which counts a task's tokens in the platform's own records. There are no such
// records here: it only logs the task it was asked about. HostExample registers it.
package kd.ai.aicc.stub;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GaiLlmService {
    private static final Log log = LogFactory.getLog(GaiLlmService.class);

    public void updateTaskTokens(long taskId) {
        log.info("updateTaskTokens: task {}", taskId);
    }
}
