/*
 * Package-private source of named Logger objects that also holds a shared log level and file and
 * folder size limits in megabytes; StoreLoggerImpl gets its Logger here by name.
 */
package com.zalvavio.foundation.logger.storelogger;

interface LoggerProvider {

    Logger getLogger(String name);

    StoreLogConfigLevel getLogLevel();
    
    void setLogLevel(StoreLogConfigLevel logLevel);
    
    void setMaxFileSizeMB(int maxFileSizeMB);
    
    int getMaxFileSizeMB();
    
    void setMaxFolderSizeMB(int maxFolderSizeMB);
    
    int getMaxFolderSizeMB();
    
    void updateStoreLogger(StoreLoggerImpl storeLogger);

    void removeStoreLogger(String name);

    void flush();

    void close();
}
