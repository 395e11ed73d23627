/*
 * Wraps a list of RCHProduct. The constructor keeps the caller's list itself, so add appends to
 * that same list; a null list is created on the first add.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.util.ArrayList;
import java.util.List;

public class RCHProductPost {

    List<RCHProduct> products;

    public RCHProductPost(List<RCHProduct> productsList) {
        products = productsList;
    }

    public void add(RCHProduct product) {
        if (products == null)
            products = new ArrayList<>();
        products.add(product);
    }
}
