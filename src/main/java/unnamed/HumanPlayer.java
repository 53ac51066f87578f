package unnamed;

// a player driven by a human at this machine
public final class HumanPlayer extends Player
{
    public HumanPlayer(String name, String theme, int id)
    {
        super(name, theme, id);

        // il n'y a pas d'etat selectionne en copie basique
        selected = 0;
    }

    /**
     * Slots are shared with source, not duplicated. Marking them unselectable also affects source.
     * source must have at least slotCount slots.
     */
    public HumanPlayer(String name, Player source, CircuitGame game)
    {
        super(name);

        // il n'y a pas d'etat selectionne en copie basique
        selected = 0;

        // copies
        final int len = slotCount;
        for (int i = 0; i < len; i++)
        {
            slots[i] = source.slots[i];
            slots[i].updated = false;
        }

        // ceci devrait suffire pour avoir un theme valide et correct
        // pour toute la grille...
        theme = source.theme;
        playerId = source.playerId;
        active = source.active;

        score = source.score;
        capacity = source.capacity;
        remaining = source.remaining;

        moveCount = source.moveCount;
    } // constructeur.

} // class HumanPlayer
