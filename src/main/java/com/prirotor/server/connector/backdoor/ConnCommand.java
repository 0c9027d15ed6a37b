package com.prirotor.server.connector.backdoor;

import com.prirotor.server.connector.BackendAddress;
import com.prirotor.server.connector.Connector;
import com.prirotor.util.backdoor.BackdoorContext;
import com.prirotor.util.backdoor.command.AbstractCommand;
import com.prirotor.util.backdoor.command.CommandOption;
import com.prirotor.util.backdoor.command.ICommand;
import com.prirotor.util.backdoor.result.BackdoorResult;
import com.prirotor.util.backdoor.view.impl.KeyValueView;

import java.util.List;

/**
 * connector的后端主服及各自已连接的工作线程数
 */
public class ConnCommand extends AbstractCommand implements ICommand
{
    private static final String CMD_CONN = "@conn";

    public ConnCommand()
    {
        super(CMD_CONN);
    }

    @Override
    public void exec(BackdoorContext context, List<CommandOption> options)
    {
        BackdoorResult result = new BackdoorResult(0, new KeyValueView());
        for (BackendAddress address : Connector.backendConfig)
        {
            result.addRow(address, address.getChannels().size() + " loops");
        }
        context.setLastCommandResult(result);
    }
}
