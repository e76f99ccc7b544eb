/*
 * Holds one quantity band and its price as a serializable bean with plain getters and setters;
 * nothing here checks qtyfrom, qtyto or ladprice against each other.
 */
package kd.scm.pmm.business.model.prodpool;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One ladder-price tier of a goods-pool entry ({@code pmm_prodpool.priceentry}).
 */
public class LadderPrice implements Serializable {

    /**
     * Fixed serialization version: changing the fields without raising it can break reading tiers
     * serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    private BigDecimal qtyfrom;
    private BigDecimal qtyto;
    private BigDecimal ladprice;

    public BigDecimal getQtyfrom() {
        return qtyfrom;
    }

    public void setQtyfrom(BigDecimal qtyfrom) {
        this.qtyfrom = qtyfrom;
    }

    public BigDecimal getQtyto() {
        return qtyto;
    }

    public void setQtyto(BigDecimal qtyto) {
        this.qtyto = qtyto;
    }

    public BigDecimal getLadprice() {
        return ladprice;
    }

    public void setLadprice(BigDecimal ladprice) {
        this.ladprice = ladprice;
    }
}
