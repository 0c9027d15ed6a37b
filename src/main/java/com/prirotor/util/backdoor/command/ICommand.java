package com.prirotor.util.backdoor.command;

import com.prirotor.util.backdoor.BackdoorContext;

import java.util.List;

public interface ICommand {
    
    public void exec(BackdoorContext runnerContext, List<CommandOption> options);
    
    public String getCode() ;

}
