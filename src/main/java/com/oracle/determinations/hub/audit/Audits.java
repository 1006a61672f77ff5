/*
 * Gathers audits on a stack in the order they are added and commits them together, oldest first.
 * Before each audit is committed, commit fills in a missing authentication from the most recent
 * earlier audit that had one.
 */
package com.oracle.determinations.hub.audit;

import com.oracle.determinations.util.IAudit;

import java.util.Stack;

public class Audits implements IAudit {

    private Stack<Audit>    stack   =   new Stack<Audit>();
    
    /**
     * A null audit is not pushed and null is returned.
     */
    public Audit add(Audit audit) {
        if(audit != null) {
            stack.push(audit);
            return audit;
        }
        return null;
    }
    
    public boolean empty() {
        return stack.isEmpty();
    }
    
    public Audit current() {
        if(empty()) {
            return null;
        }
        return stack.lastElement();
    }

    @Override
    public boolean commit() {
        int     authID      =   -1;
        String  authName    =   null;
        boolean authGSE     =   false;
        // With an empty stack nothing is committed and false is returned. Otherwise the result is
        // true whatever the individual commits do.
        if(stack.size() > 0) {
            // Indexing from 0 walks from the first pushed audit to the last, so for A (named
            // "admin"), then unnamed B and C, both B and C receive admin's name, ID and GSE flag.
            for(int i = 0; i < stack.size(); i++) {
                Audit   audit       =   stack.get(i);
                String  name        =   audit.getAuthenticationName();
                // audits without an authentication inherit the last one seen before them
                if(name == null || name.length() <= 0) {
                    if(authName != null) {
                        audit.setAuthentication(authName, authID, authGSE);
                    }
                }else {
                    authName    =   name;
                    authID      =   audit.getAuthenticationID();
                    authGSE     =   audit.isGSEAuthentication();
                }
                
                audit.commit();
            }
            return true;
        }
        return false;
    }

}
