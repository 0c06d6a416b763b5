package kd.tmc.cim.common.enums;

/**
 * 交易渠道: bought at the counter (offline) or through the bank link (online).
 */
public enum TradeChannelEnum {

    OFFLINE("offline"), ONLINE("online");

    private final String value;

    TradeChannelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
