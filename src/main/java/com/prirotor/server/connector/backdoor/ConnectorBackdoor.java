/*
 * Registers the connector's ConnCommand with CommandFactory when init is called.
 */
package com.prirotor.server.connector.backdoor;

import com.prirotor.util.backdoor.command.CommandFactory;

public class ConnectorBackdoor
{
    public static void init()
    {
        CommandFactory.register(new ConnCommand());
    }
}
