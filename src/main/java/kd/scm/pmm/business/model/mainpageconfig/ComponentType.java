package kd.scm.pmm.business.model.mainpageconfig;

/**
 * Display styles of a mall floor component. The value is both the {@code show_way} combo value of
 * the floor and the key of the style's picture control on the floor form.
 */
public enum ComponentType {

    /** Category theme goods group: a picture and at least 10 goods advised. */
    GOODS_LIST_ONE("goodslistone"),
    /** Six-goods list: at least 3 categories with 5 goods each advised. */
    GOODS_LIST_TWO("goodslisttwo"),
    /** Category component: 5 goods per category, in multiples of 5, advised. */
    GOODS_LIST_THREE("goodslistthree"),
    /** Scrolling goods list: built from picture rows only, 4 pictures a screen. */
    GOODS_LIST_FOUR("goodslistfour"),
    /** Category theme goods week: a picture and at least 12 goods advised. */
    GOODS_LIST_FIVE("goodslistfive");

    /**
     * The same text is the floor's show_way value and the key of the style's picture control, so
     * changing it affects saved floors and the control lookup alike.
     */
    private final String val;

    ComponentType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
