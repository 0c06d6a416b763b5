package kd.tmc.fbp.common.enums;

/**
 * 银企交易状态; TS is a trade the bank has confirmed as successful.
 */
public enum BeBillStatusEnum {

    TS("TS");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
