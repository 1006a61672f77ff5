/*
 * Pairs a module id with an optional name; the id-only constructor leaves name null, not an empty
 * Optional.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.Optional;

public class Module  {
    public int id;
    public Optional<String> name;
    

    public Module(int id, String name){
        this.id=id;
        this.name=new Optional<String>(name);
    }

    public Module(int id){
        this.id=id;
    }
}
