// Stand-in for Fabric API's HudElementRegistry: the attached HUD elements, drawn in order. The
// stand-in game draws none of the game's own layers, so "after" keeps only the order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static void attachElementAfter(Identifier beforeThis, Identifier identifier, HudElement element) {
        ELEMENTS.put(identifier, element);
    }

    /**
     * For the stand-in game: draws every attached element, one frame.
     */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        for (HudElement element : ELEMENTS.values()) {
            element.render(graphics, tickCounter);
        }
    }
}
