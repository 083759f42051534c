// Stand-in for the game: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public final class SoundEvents {
    /**
     * A direct holder here; the game's is a registered reference.
     */
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(SoundEvent.of("ui.button.click"));
    public static final SoundEvent UI_TOAST_IN = SoundEvent.of("ui.toast.in");
    public static final SoundEvent BOOK_PAGE_TURN = SoundEvent.of("item.book.page_turn");
    public static final SoundEvent WOODEN_BUTTON_CLICK_ON = SoundEvent.of("block.wooden_button.click_on");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = SoundEvent.of("entity.experience_orb.pickup");

    private SoundEvents() {}
}
