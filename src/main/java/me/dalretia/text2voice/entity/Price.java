package me.dalretia.text2voice.entity;

/**
 * A membership price: price and orprice (the original price) in fen, month the period code.
 */
public class Price {

    private int month;
    private int price;
    private int orprice;
    private String mark;

    public int getMonth() {
        return month;
    }

    public int getPrice() {
        return price;
    }

    public int getOrprice() {
        return orprice;
    }

    public String getMark() {
        return mark;
    }
}
