/*
 * Keeps a customer's name, gender, age and plan ID, copied as strings from an XCustomer when
 * constructed.
 */
package com.lanretix.market.data;

import com.lanretix.market.xml.XCustomer;

/**
 * 顧客情報クラスです。
 */
public class Customer {

    /** 顧客情報（性別）の、未取得情報 */
    public static final int GENDER_UNKNOWN = 0;

    /** 顧客情報（氏名） */
    private String name;
    /** 顧客情報（性別） */
    private String gender;
    /** 顧客情報（年齢） */
    private String age;
    /** 契約プランID */
    private String plan;

    /** コンストラクタ */
    public Customer(XCustomer customer)
    {
        // Fields are copied once, so later reassignment of the XCustomer's fields is not seen; a
        // null argument throws NullPointerException.
        name   = customer.name;
        gender = customer.gender;
        age    = customer.age;
        plan   = customer.plan;
    }

    public String getName() {
        return name;
    }
    public String getGender() {
        return gender;
    }
    public String getAge() {
        return age;
    }
    public String getPlan() {
        return plan;
    }
}
