// Stand-in for the host platform: the result of a data upgrade, with its log.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private String log;

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }
}
