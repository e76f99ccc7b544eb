/*
 * A serializable bean for one line of an inventory request: the goods id, the goods number and the
 * quantity asked for.
 */
package kd.scm.malcore.domain;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One goods item of an inventory request: which goods and how many.
 */
public class GoodsInventoryHandleSku implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an unset goods id reads 0.
     */
    private long goodsId;
    private String goodsNumber;
    /**
     * Has no default, so it reads null until it is set.
     */
    private BigDecimal qty;

    public long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsNumber() {
        return goodsNumber;
    }

    public void setGoodsNumber(String goodsNumber) {
        this.goodsNumber = goodsNumber;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }
}
