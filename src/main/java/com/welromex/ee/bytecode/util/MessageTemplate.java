/*
 * Emits bytecode that builds an error message from a template string and an object through
 * Callback.makeMessageFromTemplate.
 */
package com.welromex.ee.bytecode.util;

public class MessageTemplate implements MessageBuilder {
    String messageTemplate = null;
    int instanceVar;
    Generator ga;

    public MessageTemplate(Generator ga,
                           String messageTemplate,
                           int instanceVar) {
        this.messageTemplate = messageTemplate;
        this.instanceVar = instanceVar;
        this.ga = ga;
    }

    @Override
    public void generateErrorMessage(){
        ga.push(messageTemplate);
        // With -1 the object must already be on top of the stack, so after the template is pushed
        // a swap puts the template first, matching (String, Object); any other value is a local
        // slot.
        if (instanceVar == -1) {
            ga.swap();
        } else {
            ga.loadLocal(instanceVar);
        }
        ga.invokeStaticMethod(Callback.class, "makeMessageFromTemplate", String.class, Object.class);
    }
}
