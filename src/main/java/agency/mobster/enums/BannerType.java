/*
 * Lists the two banner kinds and maps each to its lowercase request string.
 */
package agency.mobster.enums;

public enum BannerType {
    INLINE, FLEX;

    public String getType() {
        switch (this) {
            case FLEX:
                return "flex";
            case INLINE:
            default:
                return "inline";
        }
    }
}
