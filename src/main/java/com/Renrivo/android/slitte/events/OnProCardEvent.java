package com.Renrivo.android.slitte.events;

import java.io.Serializable;

/** An NFC card was read: the account it belongs to, if known, and its RFID. */
public class OnProCardEvent {

    private final Account account;
    private final String rfid;

    /**
     * account may be null when the card's owner is not known. rfid is kept alongside it as given.
     */
    public OnProCardEvent(Account account, String rfid) {
        this.account = account;
        this.rfid = rfid;
    }

    public Account getAccount() {
        return account;
    }

    public String getRFID() {
        return rfid;
    }

    /**
     * Serializable and carries only the personId.
     */
    public static class Account implements Serializable {

        private final String personId;

        public Account(String personId) {
            this.personId = personId;
        }

        public String getPersonId() {
            return personId;
        }
    }
}
