package app.experiment.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class ExperimentMessage extends GeneratedMessageLite<ExperimentMessage, ExperimentMessage.ExperimentBuilder> implements MessageLiteOrBuilder {

    public static final int EXPERIMENT_ID_FIELD_NUMBER = 1;
    private static final ExperimentMessage DEFAULT_INSTANCE = new ExperimentMessage();
    private static volatile Parser<ExperimentMessage> PARSER;
    private String experimentId_ = "";

    private ExperimentMessage() {
    }

    public String getExperimentId() {
        return experimentId_;
    }

    public static ExperimentMessage parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ExperimentBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{"experimentId_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0208", objects);
            }
            case NEW_MUTABLE_INSTANCE:
                return new ExperimentMessage();
            case NEW_BUILDER:
                return new ExperimentMessage.ExperimentBuilder();
            case GET_PARSER: {
                Parser parser = ExperimentMessage.PARSER;
                if (parser == null) {
                    synchronized (ExperimentMessage.class) {
                        parser = ExperimentMessage.PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(ExperimentMessage.DEFAULT_INSTANCE);
                            ExperimentMessage.PARSER = parser;
                        }
                    }
                }

                return parser;
            }
            default:
                throw new UnsupportedOperationException();
        }
    }

    static {
        GeneratedMessageLite.registerDefaultInstance(ExperimentMessage.class, DEFAULT_INSTANCE);
    }

    public static final class ExperimentBuilder extends GeneratedMessageLite.Builder<ExperimentMessage, ExperimentMessage.ExperimentBuilder> implements MessageLiteOrBuilder {

        private ExperimentBuilder() {
            super(ExperimentMessage.DEFAULT_INSTANCE);
        }

        public ExperimentBuilder setExperimentId(String value) {
            copyOnWrite();
            instance.experimentId_ = value;
            return this;
        }

    }

}
