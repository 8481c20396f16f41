/**
 * Exposes a short id; Inventory returns its item id.
 */
public interface Identifiable {
   short getId();
}
