/*
 * A log4j daily rolling file appender that passes each configured file path through
 * WeblogicLoggingUtil.getWeblogicLoggingFile and hands the result to the parent's setFile.
 */
package com.oracle.determinations.util.logging;

import org.apache.log4j.DailyRollingFileAppender;

public class WeblogicLogDirDailyRollingFileAppender extends DailyRollingFileAppender {

    public WeblogicLogDirDailyRollingFileAppender() {

        super();
    }

    @Override
    public void setFile(String file) {

        String wlFile = WeblogicLoggingUtil.getWeblogicLoggingFile(file);
        
        super.setFile(wlFile);
    }
}
