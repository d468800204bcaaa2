/* Stand-in for the host platform's message channels. */
package kd.bos.message.api;

public enum MessageChannels {
    MC("mcenter"), SMS("sms"), NEWSMS("newshortMsg");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
