/*
 * Adds to Business a no-argument mainServerListChange notification.
 */
package com.prirotor.server.common;

import com.prirotor.server.Business;

public interface CommonBusiness extends Business {
    void mainServerListChange();
}
