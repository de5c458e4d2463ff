/*
 * Base for server login contexts that holds a single fConnectionValidator. It is stored by
 * setConnectionValidator and returned by getConnectionValidator, which gives null until a
 * validator is set.
 */
package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.security.fConnectionValidator;
import com.zalvavio.foundation.security.fLoginContext;

public abstract class AbstractServerLoginContext implements fLoginContext {
    
    private fConnectionValidator myValidator;
    
    public AbstractServerLoginContext() {
        super();
    }

    public void setConnectionValidator(fConnectionValidator myValidator) {
        this.myValidator = myValidator;
    }

    public fConnectionValidator getConnectionValidator()
    {
      return myValidator;
    }
}
