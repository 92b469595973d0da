/*
 * Relays LiteBans entry events to BanPlugins.liteBans, passing true for an added entry and false
 * for a removed one.
 */
package eu.mc.sync.bukkit;

import litebans.api.Entry;
import litebans.api.Events;

/** Passes added and removed LiteBans entries on to {@link BanPlugins}. */
final class LiteBansHook extends Events.Listener {

    private final BanPlugins owner;


    LiteBansHook(BanPlugins owner) {
        this.owner = owner;
    }


    @Override
    public void entryAdded(Entry entry) {
        this.owner.liteBans(entry, true);
    }


    @Override
    public void entryRemoved(Entry entry) {
        this.owner.liteBans(entry, false);
    }

}
