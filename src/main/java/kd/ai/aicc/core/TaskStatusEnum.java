/*
 * Maps each task status to the lower-case text stored for it, and back.
 */
package kd.ai.aicc.core;

/**
 * The values stored in aicc_task.status.
 */
public enum TaskStatusEnum {
    CREATE("create"),
    WAITING("waiting"),
    RUNNING("running"),
    RESPONSE("response"),
    SUCCESS("success"),
    FAILED("failed"),
    STOPPED("stopped"),
    TIMEOUT("timeout"),
    OUTLIMIT("outlimit");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for a null or unknown value.
     */
    public static TaskStatusEnum parse(String value) {
        for (TaskStatusEnum status : values()) {
            // Exact, case-sensitive match: "SUCCESS" gives null, only "success" gives SUCCESS.
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
