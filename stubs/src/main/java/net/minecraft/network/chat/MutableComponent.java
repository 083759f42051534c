// Stand-in for the game: a text component that can be styled and extended with siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent extends Component {
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    protected MutableComponent(String text) { super(text); }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }

    public MutableComponent withStyle(UnaryOperator<Style> f) { style = f.apply(style); return this; }

    public MutableComponent setStyle(Style s) { style = s; return this; }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(super.getString());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }
}
