/*
 * Holds one pjsip account configuration and its buddy configurations, and moves them to and from a
 * pjsua2 container node: the account goes under an "Account" container, with the buddies as a
 * "buddies" array nested inside it.
 */
package com.welnelin.app.dialer.sip;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.ContainerNode;

public class AccountStore {
    public AccountConfig account = new AccountConfig();
    public ArrayList<BuddyConfig> buddies = new ArrayList<BuddyConfig>();

    public void readFrom(ContainerNode node) {
        try {
            ContainerNode accNode = node.readContainer("Account");
            account.readObject(accNode);

            ContainerNode budsNode = accNode.readArray("buddies");
            // The list is cleared before refilling so that a repeated read replaces it instead of
            // adding duplicates. Any exception ends reading and keeps whatever was read so far.
            buddies.clear();
            while (budsNode.hasUnread()) {
                BuddyConfig buddy = new BuddyConfig();
                buddy.readObject(budsNode);
                buddies.add(buddy);
            }

        } catch (Exception e) {
        }
    }

    public void writeTo(ContainerNode node) {
        try {
            ContainerNode accNode = node.writeNewContainer("Account");
            account.writeObject(accNode);

            ContainerNode budsNode = accNode.writeNewArray("buddies");
            for (int i = 0; i < buddies.size(); i++) {
                buddies.get(i).writeObject(budsNode);
            }

        } catch (Exception e) {
        }
    }
}
