package com.ibm.bi.platform.commons.web.filters.loadbalancer;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

/**
 * Message keys for the load balancer. Only NO_SERVER is defined here. The nested classes cover
 * keys with 0 to 10 parameters, and each buildMessage passes the key and its arguments to Message
 * in order.
 */
public class LoadBalancerMessageKeys {

/** Message key used when no server is available */
    public static final IMessageKey.Param0 NO_SERVER          = new MessageKey0Param("NO_SERVER");
  
    /** Implementation of IMessageKey */
    private static class MessageKey implements IMessageKey {
        private String name;
        /**
         * Keys built from a name alone keep this empty error code.
         */
        private String errorCode = "";
        
        /**
         * Creates a MessageKey
         * @param keyName
         */
        public MessageKey(String keyName)
        {
            this.name = keyName;
        }
        
        /**
         * Creates a MessageKey
         * @param code
         * @param keyName
         */
        public MessageKey(String code, String keyName)
        {
            // The name is set first through the one-argument constructor, then the code is stored.
            this(keyName);
            this.errorCode = code;
        }
        
        /**
         * {@inheritDoc}
         */
        public String toString()
        {
            // Returns the name, so a key logged or concatenated shows its name.
            return name;
        }
        
        /**
         * {@inheritDoc}
         */
        public String getName()
        {
            return name;
        }

        /**
         * {@inheritDoc}
         */
        public String getBundleFileName() {
            // Every key reports the same bundle name, whatever its parameter count.
            return "loadbalancer";
        }

        /**
         * {@inheritDoc}
         */
        public String getErrorCode()
        {
            return errorCode;
        }
    }
    
    /**
     * A MessageKey with 0 parameters
     */
    private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0
    {
        /**
         * Constructs a MessageKey0Param
         * @param name
         */
        public MessageKey0Param(String name)
        {
            super(name);

        }
        
        /**
         * Constructs a MessageKey0Param
         * @param code
         * @param name
         */
        public MessageKey0Param(String code, String name)
        {
            super(code, name);
            
        }

        /**
         * {@inheritDoc}
         */
        public Message buildMessage()
        {
            // No arguments; this is the only arity NO_SERVER uses.
            return new Message(this);
        }

    }
        /**
     * A MessageKey with 1 parameter
     */
    private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1
    {
        /**
         * Constructs a MessageKey1Param
         * @param name
         */
        public MessageKey1Param(String name)
        {
            super(name);
        }
        /**
         * Constructs a MessageKey1Param
         * @param code
         * @param name
         */
        public MessageKey1Param(String code, String name)
        {
            super(code, name);
            
        }
        
        /**
         * {@inheritDoc}
         */
        public Message buildMessage(Object arg1)
        {
            // The argument order given here is the order handed to Message.
            return new Message(this, arg1);
        }
    }

    /**
     * A MessageKey with 2 parameters
     */
    private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2
    {
        /**
         * Constructs a MessageKey2Param
         * @param name
         */
        public MessageKey2Param(String name)
        {
            super(name);
        }
        /**
         * Constructs a MessageKey2Param
         * @param code
         * @param name
         */
        public MessageKey2Param(String code, String name)
        {
            super(code, name);
            
        }
        
        /**
         * {@inheritDoc}
         */
        public Message buildMessage(Object arg1, Object arg2)
        {
            return new Message(this, arg1, arg2);
        }
    }

    /**
     * A MessageKey with 3 parameters
     */
    private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3
    {
        /**
         * Constructs a MessageKey3Param
         * @param name
         */
        public MessageKey3Param(String name)
        {
            super(name);
        }
        /**
         * Constructs a MessageKey3Param
         * @param code
         * @param name
         */
        public MessageKey3Param(String code, String name)
        {
            super(code, name);
            
        }
        
        /**
         * {@inheritDoc}
         */
        public Message buildMessage(Object arg1, Object arg2, Object arg3)
        {
            return new Message(this, arg1, arg2, arg3);
        }
    }

    /**
     * A MessageKey with 4 parameters
     */
    private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4
    {
        /**
         * Constructs a MessageKey4Param
         * @param name
         */
        public MessageKey4Param(String name)
        {
            super(name);
        }
        
        /**
         * Constructs a MessageKey4Param
         * @param code
         * @param name
         */
        public MessageKey4Param(String code, String name)
        {
            super(code, name);
            
        }

        /**
         * {@inheritDoc}
         */
        public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4)
        {
            return new Message(this, arg1, arg2, arg3, arg4);
        }
    }

    /**
     * A MessageKey with 5 parameters
     */
    private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5
    {
        /**
         * Constructs a MessageKey5Param
         * @param name
         */
        public MessageKey5Param(String name)
        {
            super(name);
            
        }
        
        /**
         * Constructs a MessageKey5Param
         * @param code
         * @param name
         */
        public MessageKey5Param(String code, String name)
        {
            super(code, name);
            
        }


        /**
         * {@inheritDoc}
         */
        public Message buildMessage(Object arg1, Object arg2, Object arg3, 
                Object arg4, Object arg5)
        {
            return new Message(this, arg1, arg2, arg3, arg4, arg5);
        }
    }  
    
    /**
     * A MessageKey with 6 parameters
     */
    private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6
    {
        /**
         * Constructs a MessageKey6Param
         * @param name
         */
        public MessageKey6Param(String name)
        {
            super(name);
            
        }
        
        /**
         * Constructor for 6 parameter message with an error code
         * @param code
         * @param name
         */
        public MessageKey6Param(String code, String name)
        {
            super(code, name);
            
        }

        /**
         * {@inheritDoc}
         */
        public Message buildMessage(Object arg1, Object arg2, Object arg3, 
                Object arg4, Object arg5, Object arg6)
        {
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6);
        }
    }      
    
    /**
     * A MessageKey with 7 parameters
     */
    private static class MessageKey7Param extends MessageKey implements IMessageKey.Param7
    {
        /**
         * Constructs a MessageKey7Param
         * @param name
         */
        public MessageKey7Param(String name)
        {
            super(name);
            
        }
        
        /**
         * Constructor for 7 parameter message with an error code
         * @param code
         * @param name
         */
        public MessageKey7Param(String code, String name)
        {
            super(code, name);
            
        }

        /**
         * {@inheritDoc}
         */
        public Message buildMessage(Object arg1, Object arg2, Object arg3, 
                Object arg4, Object arg5, Object arg6, Object arg7)
        {
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
        }
    }      


    /**
     * A MessageKey with 8 parameters
     */
    private static class MessageKey8Param extends MessageKey implements IMessageKey.Param8
    {
        /**
         * Constructs a MessageKey8Param
         * @param name
         */
        public MessageKey8Param(String name)
        {
            super(name);
            
        }
        
        /**
         * Constructor for 8 parameter message with an error code
         * @param code
         * @param name
         */
        public MessageKey8Param(String code, String name)
        {
            super(code, name);
            
        }


        /**
         * {@inheritDoc}
         */
        public Message buildMessage(Object arg1, Object arg2, Object arg3, 
                Object arg4, Object arg5, Object arg6, Object arg7, Object arg8)
        {
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
        }
    }      


    /**
     * A MessageKey with 9 parameters
     */
    private static class MessageKey9Param extends MessageKey implements IMessageKey.Param9
    {
        /**
         * Constructs a MessageKey9Param
         * @param name
         */
        public MessageKey9Param(String name)
        {
            super(name);
            
        }
        
        /**
         * Constructor for 9 parameter message with an error code
         * @param code
         * @param name
         */
        public MessageKey9Param(String code, String name)
        {
            super(code, name);
            
        }


        /**
         * {@inheritDoc}
         */
        public Message buildMessage(Object arg1, Object arg2, Object arg3, 
                Object arg4, Object arg5, Object arg6, Object arg7, 
                Object arg8, Object arg9)
        {
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
        }
    } 
    
    /**
     * A MessageKey with 10 parameters
     */
    private static class MessageKey10Param extends MessageKey implements IMessageKey.Param10
    {
        /**
         * Constructs a MessageKey10Param
         * @param name
         */
        public MessageKey10Param(String name)
        {
            super(name);
            
        }
        
        /**
         * Constructor for 10 parameter message with an error code
         * @param code
         * @param name
         */
        public MessageKey10Param(String code, String name)
        {
            super(code, name);
            
        }


        /**
         * {@inheritDoc}
         */
        public Message buildMessage(Object arg1, Object arg2, Object arg3, 
                Object arg4, Object arg5, Object arg6, Object arg7, 
                Object arg8, Object arg9, Object arg10)
        {
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, 
                    arg8, arg9, arg10);
        }
    } 

}
