/*
 * Holds three strings in public mutable fields, in the order the constructor receives them.
 */
package com.valtezo.app.model;

public class NamedTriple{
    public String first, second, third;

    public NamedTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
