/*
 * Plain holder for a brand entry and its products. ProductInfo is a non-static inner class, so
 * every instance needs an enclosing BrandAllProductData to be created.
 */
package com.garvelix.youqubao.analysis;

import java.util.ArrayList;

public class BrandAllProductData {
    public String id;
    public String namespell;
    public String seriesname;
    public String intro_url;
    public String brand_id;
    public String thumbnail;
    public int user_set;
    public ArrayList<ProductInfo> product;

    public class ProductInfo {
        public String productid;
        public String series_id;
        public String name;
        public String intro_content;
        public String intro_type;
        public String thumbnail;
        public int user_set;
    }

}
