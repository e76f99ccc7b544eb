package kd.scm.pmm.common.enums;

/**
 * Status of an e-commerce initialization and of each of its steps ({@code pmm_initresult.status}
 * and {@code pmm_initresult.entryentity.substatus}).
 */
public enum TaskStatusEnum {

    /**
     * These letters are what the status fields store, so changing one breaks records already
     * saved.
     */
    TASK_NOSTART("A"),
    TASK_DOING("B"),
    TASK_SUCCESS("C"),
    TASK_FAIL("D");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
