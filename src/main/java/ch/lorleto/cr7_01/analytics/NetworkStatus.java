package ch.lorleto.cr7_01.analytics;

public enum NetworkStatus {
    ONLINE("Online"),
    OFFLINE("Offline");

    String _status;

    NetworkStatus(String status) {
        _status = status;
    }

    /**
     * Returns the label sent in eVar/prop 10, for example "Online".
     */
    @Override
    public String toString() {
        return _status;
    }
}
