package com.draleto.flow.hbase;

import com.draleto.base.log.BaseLogger;
import com.draleto.base.log.BaseLoggerFactory;
import com.draleto.common.exceptions.ParseException;
import com.draleto.common.hbase.HadoopConfig;
import com.draleto.common.spring.SpringContext;
import com.draleto.common.util.JsonHelper;
import com.draleto.common.util.TypeDescriptor;
import com.draleto.flow.expression.ExpressionEvaluator;
import com.draleto.flow.expression.ExpressionException;
import com.draleto.flow.expression.ValueDescriptor;
import com.draleto.pipeline.FlowBuilder;
import com.draleto.pipeline.policies.ErrorHandlingPolicy;
import com.draleto.pipeline.utils.HdfsConfig;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.codehaus.jackson.JsonNode;

/**
 * Holds one flow definition. Building it through the full constructor validates the definition,
 * and problems are collected in validationErrors instead of being thrown.
 */
public class FlowDescriptor {
    public static final String FIELD_NAME = "Name";
    public static final String FIELD_TRIGGER = "Trigger";
    public static final String FIELD_CONDITION = "Condition";
    public static final String FIELD_PARAMETERS = "Parameters";
    public static final String FIELD_DESCRIPTION = "Description";
    public static final String FIELD_FLOW_IMPL = "Flow Builder";
    public static final String FIELD_LOG_LEVEL = "Log Level";
    public static final String FIELD_PERF_COUNTERS_ENABLED = "Perf Counters Enabled";
    public static final String FIELD_ERROR_HANDLING_POLICY = "Error Handling Policy";

    private static final Pattern PARAMETERS_SPLIT = Pattern.compile(";");
    private static final Pattern EXPRESSION_SPLIT = Pattern.compile("=");
    /**
     * Lookbehind and lookahead keep the braces out of the match, so "${db.host}" yields "db.host".
     */
    private static final Pattern ENV_VAR = Pattern.compile("((?<=\\$\\{)[a-zA-Z_0-9\\.]*(?=\\}))");

    private static final BaseLogger logger = BaseLoggerFactory.getLogger(FlowDescriptor.class);

    private int id;
    private String name;
    private String trigger;
    private String condition;
    private String parameters;
    private String description;
    private String flowImpl;
    private String logLevel;
    private String perfCountersEnabled;
    private String errorHandlingPolicy;

    private FlowBuilder flowBuilder;

    private Map<String, String> parsedParameters;
    private List<String> validationErrors = new ArrayList<>();

    public FlowDescriptor() {
        parsedParameters = new HashMap<>();
    }

    public FlowDescriptor(int id, String name, String trigger, String condition, String parameters,
                          String description, String flowImpl, String logLevel,
                          String perfCountersEnabled, String errorHandlingPolicy) {
        this();
        this.id = id;
        this.name = name;
        this.trigger = trigger;
        this.condition = condition;
        this.parameters = parameters;
        this.description = description;
        this.flowImpl = flowImpl;
        this.logLevel = logLevel;
        this.perfCountersEnabled = perfCountersEnabled;
        this.errorHandlingPolicy = errorHandlingPolicy;

        // Runs only after every field is assigned, because parsing reads flowImpl, parameters,
        // logLevel and the other fields. The no-arg constructor skips it, leaving flowBuilder
        // null.
        parseParameters();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTrigger() {
        return trigger;
    }

    public String getCondition() {
        return condition;
    }

    public String getParameters() {
        return parameters;
    }

    public String getDescription() {
        return description;
    }

    public String getFlowImpl() {
        return flowImpl;
    }

    public FlowBuilder getFlowBuilder() {
        return flowBuilder;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public String getPerfCountersEnabled() {
        return perfCountersEnabled;
    }

    public String getErrorHandlingPolicy() {
        return errorHandlingPolicy;
    }

    public boolean applyCondition(JsonNode data) throws ExpressionException {
        // A missing or empty condition accepts every record, but a condition that evaluates to
        // null or to anything but true rejects it.
        if (condition == null || condition.isEmpty()){
            return true;
        }

        ValueDescriptor value = ExpressionEvaluator.evaluate(this.condition, data);
        if (value != null){
            return Boolean.TRUE.equals(value.asBoolean());
        }
        return false;
    }

    public List<String> getValidationErrors() {
        return validationErrors;
    }

    public List<String> getTriggers() throws ParseException {
        List<String> triggers = new ArrayList<>();
        if (trigger != null && !trigger.isEmpty()) {
            String value = trigger.trim();
            // A bracketed trigger is read as a JSON list of ids, so "[3, 7]" gives "3" and "7".
            // Any other text is one trigger.
            if (value.startsWith("[") && value.endsWith("]")) {
                List<Integer> ids = (List<Integer>) JsonHelper.convertFromJson(value, new TypeDescriptor());
                for (Integer id : ids){
                    triggers.add(id.toString());
                }
            } else {
                triggers.add(value);
            }
        }
        return triggers;
    }

    public void loadProperties(JsonNode data, HadoopConfig hadoopConfig) throws ExpressionException {
        for (Map.Entry<String, String> entry : parsedParameters.entrySet()) {
            ValueDescriptor value = ExpressionEvaluator.evaluate(entry.getValue(), data);
            // Parameters whose expression yields null leave the existing config key untouched.
            if (value != null && !value.isNull()) {
                hadoopConfig.set(entry.getKey(), value.toString());
                logger.info("Setting property: {0}={1}.", entry.getKey(), value.toString());
            }
        }

        HdfsConfig config = new HdfsConfig(hadoopConfig);
        config.setLogLevel(logLevel);
        config.setPerfCountersEnabled(perfCountersEnabled);
        config.setErrorHandlingPolicy(errorHandlingPolicy);

        // Only inline XML definitions are handed on as the Spring context. Plain class names are
        // not.
        if (flowImpl.startsWith("<") && flowImpl.endsWith(">")){
            config.setSpringContext(flowImpl);
        }
    }

    private void parseParameters(){
        if (flowImpl != null && !flowImpl.isEmpty()) {
            try {
                // Text wrapped in angle brackets is treated as Spring XML. The "flowBuilder" bean
                // is kept after its context is destroyed.
                if (flowImpl.startsWith("<") && flowImpl.endsWith(">")){
                    SpringContext context = SpringContext.loadFromString(flowImpl);
                    try {
                        flowBuilder = (FlowBuilder) context.getBean("flowBuilder", new Object[0]);
                    } finally {
                        context.destroy();
                    }
                } else {
                    // The named class needs a public no-arg constructor. Any lookup or
                    // instantiation failure becomes a validation error.
                    Class<?> clazz = Class.forName(flowImpl);
                    Constructor<?> ctor = clazz.getConstructor();
                    flowBuilder = (FlowBuilder) ctor.newInstance();
                }
            } catch (Exception e){
                validationErrors.add("Failed to find FlowBuilder class: " + e.getMessage());
            }
        } else {
            validationErrors.add(String.format("The flow implementation class is missing in the flow '%d' definition.", this.id));
        }

        if (parameters != null && !parameters.isEmpty()){
            // Entries are separated by ';' and split on the first '=' only. So "${a.b}=x==1" maps
            // "a.b" to "x==1", and a repeated key keeps its last value.
            String[] expressions = PARAMETERS_SPLIT.split(parameters);
            for (String expression : expressions){
                String[] params = EXPRESSION_SPLIT.split(expression.trim(), 2);
                if (params.length == 2){
                    parsedParameters.put(extractParameter(params[0].trim()), params[1].trim());
                } else {
                    // This also catches empty entries such as the middle of "a=1;;b=2".
                    validationErrors.add(String.format("The provided expression '%s' in the input parameters is invalid.", expression));
                }
            }
        }

        try {
            // Log4j maps unknown names to DEBUG instead of throwing.
            Level.toLevel(logLevel);
        } catch (Exception ignore) {
            validationErrors.add(String.format("Failed to parse 'Log Level': '%s'.", logLevel));
        }

        try {
            // Any text other than "true", ignoring case, parses as false.
            Boolean.parseBoolean(perfCountersEnabled);
        } catch (Exception ignore){
            validationErrors.add(String.format("Failed to parse 'Perf Counters Enabled': '%s'.", perfCountersEnabled));
        }

        try {
            if (errorHandlingPolicy != null && !errorHandlingPolicy.isEmpty()){
                // Only checks that the policy JSON parses. The raw string is what gets stored.
                JsonHelper.convertFromJson(errorHandlingPolicy, ErrorHandlingPolicy.class);
            }
        } catch (Exception ignore){
            validationErrors.add(String.format("Failed to parse 'Error Handling Policy': '%s'.", errorHandlingPolicy));
        }
    }

    // Returns the name inside ${...} if present, otherwise the parameter unchanged.
    private static String extractParameter(String parameter){
        // Only the first ${...} is used.
        Matcher matcher = ENV_VAR.matcher(parameter);
        if (matcher.find()) {
            return matcher.group();
        }
        return parameter;
    }
}
