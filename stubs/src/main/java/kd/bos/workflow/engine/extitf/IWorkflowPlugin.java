// Stand-in for the host platform: a workflow plug-in that the engine notifies.
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {
    default void notify(AgentExecution execution) {
    }
}
