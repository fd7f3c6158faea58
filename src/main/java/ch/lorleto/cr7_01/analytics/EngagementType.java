package ch.lorleto.cr7_01.analytics;

public enum EngagementType {
    USER_INITIATED("UserInitiated"),
    AUTO_STARTED("AutoStarted");

    String _type;

    EngagementType(String type) {
        _type = type;
    }

    /**
     * Returns the label sent in eVar/prop 60, for example "UserInitiated".
     */
    @Override
    public String toString() {
        return _type;
    }
}
