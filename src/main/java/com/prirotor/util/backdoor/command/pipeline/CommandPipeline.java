package com.prirotor.util.backdoor.command.pipeline;

import com.prirotor.util.backdoor.BackdoorContext;

public class CommandPipeline {
    private CommandPipelineElement head;
    
    public CommandPipeline(){
        
    }
    
    public CommandPipeline(CommandPipelineElement elem){
        this.head = elem;
    }
    
    public void exec(BackdoorContext runnerContext){
        this.head.exec(runnerContext);
    }
}
