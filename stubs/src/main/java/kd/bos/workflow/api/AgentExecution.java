// Stand-in for the host platform: the workflow engine's execution as a workflow plug-in sees it.
package kd.bos.workflow.api;

public interface AgentExecution {
    String getBusinessKey();

    String getEntityNumber();

    Object getVariable(String name);
}
