// Stand-in for the Citizens plug-in: only what the plug-in reaches by reflection.
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;

public class SkinTrait extends Trait {
    private String skinName;

    public String getSkinName() {
        return skinName;
    }

    public void setSkinName(String name, boolean forceUpdate) {
        this.skinName = name;
    }
}
