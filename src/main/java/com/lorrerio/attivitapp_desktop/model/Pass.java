/*
 * A pass identified by a hash. One constructor sets the content and technology list, the other
 * sets the type, and each leaves the other's fields null.
 */
package com.lorrerio.attivitapp_desktop.model;

public class Pass {
    private final String hash;
    private String pass_content;
    private String[] tech_list;
    private String type;
    /**
     * Has no accessor and no constructor parameter here, so it stays null unless filled from
     * outside this class.
     */
    private String code;

    public Pass(String hash_pass, String pass_content, String[] code_tech) {
        this.hash = hash_pass;
        this.pass_content = pass_content;
        this.tech_list = code_tech;
    }

    public String getType() {
        return type;
    }

    public String getHash() {
        return hash;
    }

    public String getPass_content() {
        return pass_content;
    }

    public Pass(String hash, String type) {
        this.hash = hash;
        this.type = type;
    }
}
