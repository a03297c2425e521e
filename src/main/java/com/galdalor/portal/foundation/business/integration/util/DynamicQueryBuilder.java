package com.galdalor.portal.foundation.business.integration.util;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.manager.nexus.logging.ErrorLogEvents;
import com.galdalor.portal.manager.nexus.logging.WarnLogEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Class DynamicQueryBuilder constructs the SQL queries dynamically.
 * 
 */
public class DynamicQueryBuilder {

    /**
     * These names double as column aliases in the generated SQL and as property names on Link, so
     * renaming one changes both.
     */
    public static final String TITLE = "title";
    public static final String NAME = "name";
    public static final String PARENTITEMNAME = "parentitemname";
    public static final String URL = "Url";
    public static final String ORDER = "order";
    public static final String CUSTOM_ORDER_COLUMN = "order_property";
    public static final String ITEM_TYPE = "itemType";
    public static final String UUID = "uuid";
    public static final String ID = "id";
    public static final String HASCHILDREN = "hasChildren";

    /** The Constant LOGGER. */
    private static final StrictLogger LOGGER = LoggerFactory.PM.logger(DynamicQueryBuilder.class);
    /** The select. */
    private static final String SELECT = "SELECT ";
    /** The Constant WHERE. */
    private static final String WHERE = " WHERE ";
    /** The from. */
    private static final String FROM = " FROM ";
    /** The left join. */
    private static final String LEFT_JOIN = " LEFT JOIN ";
    /** The union all. */
    private static final String UNION_ALL = " UNION ALL ";
    /** The Constant ITEMS_TABLE. */
    private static final String ITEMS_TABLE = "items";
    /** The Constant PROPERTY_DEFINITION. */
    private static final String PROPERTY_DEFINITION = "property_definition";
    /** The Constant ITEM_ID. */
    private static final String ITEM_ID = "item_id";
    /** The Constant INTERNALVALUE. */
    private static final String INTERNALVALUE = "internalvalue";
    /** The Constant CONTEXTITEMNAME. */
    private static final String CONTEXTITEMNAME = "contextitemname";
    /** The DISCRIMINATOR. */
    private static final String DISCRIMINATOR = "discriminator";
    /** The LINK. */
    private static final String LINK = "'Link'";
    /** The DEF. */
    private static final String DEF = "def";
    /** The DEPTH. */
    private static final String DEPTH1 = "depth";
    /** The AS. */
    private static final String AS_KEYWORD = "as";
    /** The SPACE. */
    private static final String SPACE = " ";
    /** The AND. */
    private static final String AND = "and";
    /** The ITEM. */
    private static final String ITEM = "item";
    /** The DOT. */
    private static final String DOT = ".";
    /** The WITH. */
    private static final String WITH = "WITH";
    /** The TRUE. */
    private static final String TRUE = "'true'";
    /** The FALSE. */
    private static final String FALSE = "'false'";

    /**
     * The Enum propertyDefinitionFields: the property definitions joined into the query, in column order.
     * 
     */

    enum propertyDefinitionFields {
        /**
         * The order here sets the def1..def6 join aliases: defN is the Nth constant. The last
         * constant is selected under the order_property alias rather than its own name, so it must
         * stay last.
         */
        title, Url, generatedUrl,itemType, ItemRef, order 
    }

    /**
     * Generates a generic SQL query to get the tree.
     * 
     * @param contextName
     *            ContextName of the application.
     * @param uuid
     *            unique id associated with link item
     * @param depth
     *            a level to which the query returns the objects.
     * @return the sql parameters
     * @throws IllegalArgumentException
     *             if contextName or uuid is null or empty, or depth is less than 1
     */
    public static SqlParameters generateDynamicQueryToGetParentNodes(String contextName, String uuid, int depth) {

        // if uuid or contextName is null or empty
        if (uuid == null || uuid.equals("")) {
            LOGGER.warn(WarnLogEvents.LINK_TREE_GET_DEPTH_INVALID_ARGUMENT);
            throw new IllegalArgumentException("UUID cannot be null or empty" + uuid);
        } else if (contextName == null || contextName.equals("")) {
            LOGGER.warn(WarnLogEvents.LINK_TREE_GET_DEPTH_INVALID_ARGUMENT);
            throw new IllegalArgumentException("ContextName cannot be null or empty" + contextName);
        } else if (depth < 1) {
            LOGGER.warn(WarnLogEvents.LINK_TREE_GET_DEPTH_INVALID_ARGUMENT);
            // if depth is less than 1
            throw new IllegalArgumentException("Depth cannot be less than 1, is:" + depth);
        } else {

            // Declaring String Builders to perform the append operation when generating the query.
            StringBuilder parentQuerySB = new StringBuilder(depth * 600);
            StringBuilder fromClauseSB = new StringBuilder(600);
            StringBuilder whereClauseSB = new StringBuilder(600);
            StringBuilder joinPropertyDefintionSB = new StringBuilder(500);
            SqlParameters sqlParameters = new SqlParameters();
            
            //Creating arraylist to store the params
            List<String> params =  new ArrayList<String>();

            // Loop to get the member element from the enum and appending the records
            for (int i = 0; i < propertyDefinitionFields.values().length; i++) {
                joinPropertyDefintionSB.append(LEFT_JOIN).append(PROPERTY_DEFINITION).append(SPACE).append(DEF)
                        .append((i + 1)).append(SPACE).append("ON").append(SPACE).append(DEF).append((i + 1)).append(DOT)
                        .append(ITEM_ID).append(SPACE).append("=").append(SPACE).append(ITEM).append(1).append(DOT)
                        .append(ID).append(SPACE).append(AND).append(SPACE).append(DEF).append((i + 1)).append(DOT)
                        .append(NAME).append("=").append("'").append(propertyDefinitionFields.values()[i]).append("'");

            }

            // A loop to generate the query successively depending upon the depth given
            for (int i = 1; i <= depth; i++) {
                parentQuerySB.append(SELECT).append(ITEM).append(1).append(DOT).append(ID).append(",")
                        .append(ITEM).append(1).append(DOT).append(UUID).append(",").append(ITEM)
                        .append(1).append(DOT).append(PARENTITEMNAME).append(",").append(ITEM).append(1)
                        .append(DOT).append(NAME).append(",").append("CASE WHEN ").append(ITEM).append(1).append(DOT)
                        .append(NAME).append(SPACE).append("IN").append("(").append(SELECT).append(PARENTITEMNAME)
                        .append(FROM).append(ITEMS_TABLE).append(WHERE).append(CONTEXTITEMNAME).append("=?");
                // One context parameter for the hasChildren subquery. Each params.add must follow
                // the order of the "?" it belongs to in the SQL text.
                params.add(contextName);
                parentQuerySB.append(")").append(SPACE).append("then").append(SPACE).append(TRUE).append(SPACE)
                        .append("else").append(SPACE).append(FALSE).append(SPACE).append("end as").append(SPACE)
                        .append("hasChildren").append(",");               
                // All fields except the last are selected under their own names; the last is
                // appended after the loop as order_property.
                for (int j = 0; j < propertyDefinitionFields.values().length - 1; j++) {
                    parentQuerySB.append(DEF).append((j + 1)).append(DOT).append(INTERNALVALUE).append(SPACE)
                            .append("as").append(SPACE).append(propertyDefinitionFields.values()[j]).append(",");

                }

                parentQuerySB.append(DEF).append(propertyDefinitionFields.values().length).append(DOT)
                        .append(INTERNALVALUE).append(SPACE).append("as").append(SPACE)
                        .append(DynamicQueryBuilder.CUSTOM_ORDER_COLUMN).append(FROM).append(ITEMS_TABLE).append(SPACE)
                        .append(ITEM).append(1).append(SPACE).append(joinPropertyDefintionSB).append(WHERE)
                        .append(ITEM).append(1).append(DOT).append(CONTEXTITEMNAME).append("=?").append(SPACE);
                params.add(contextName);
                parentQuerySB.append("AND").append(SPACE).append(ITEM).append(1).// NOSONAR
                        append(DOT).// NOSONAR
                        append(DISCRIMINATOR).// NOSONAR
                        append(SPACE).// NOSONAR
                        append("=").// NOSONAR
                        append(SPACE).// NOSONAR
                        append(LINK).// NOSONAR
                        append(SPACE).// NOSONAR
                        append(AND).// NOSONAR
                        append(SPACE)// NOSONAR
                        .append(ITEM).// NOSONAR
                        append(1).// NOSONAR
                        append(DOT).// NOSONAR
                        append(PARENTITEMNAME)// NOSONAR
                        .append(SPACE).append("=").append(SPACE).append("(").append(SELECT).append(ITEM).append("1")// NOSONAR
                        .append(DOT).append(NAME).append(FROM).append(ITEMS_TABLE).append(SPACE).append(ITEM)
                        .append("1");// NOSONAR

                // Adds items item(i+1) to the FROM list; the list is kept for the following
                // branches.
                fromClauseSB.append(",").append(ITEMS_TABLE).append(SPACE).append(ITEM).append((i + 1));// NOSONAR
                parentQuerySB.append(fromClauseSB);
                parentQuerySB.append(WHERE);// NOSONAR
                whereClauseSB.// NOSONAR
                        append(ITEM)// NOSONAR
                        .append((i + 1))// NOSONAR
                        .append(DOT)// NOSONAR
                        .append(PARENTITEMNAME)// NOSONAR
                        .append(SPACE)// NOSONAR
                        .append("=")// NOSONAR
                        .append(SPACE)// NOSONAR
                        .append(ITEM)// NOSONAR
                        .append(i)// NOSONAR
                        .append(DOT)// NOSONAR
                        .append(NAME)// NOSONAR
                        .append(SPACE)// NOSONAR
                        .append(AND)// NOSONAR
                        .append(SPACE).append(ITEM).append(i).append(DOT).append(CONTEXTITEMNAME).append("=?");
                
                // whereClauseSB now holds i conditions, each with one context placeholder, and all
                // of them are appended again in this branch, so i parameters are added. For
                // example at i=2 the text carries item1 and item2 context checks, so two are
                // added.
                for (int j = 1; j <= i; j++) {
                    params.add(contextName);
                }
                whereClauseSB.append(" AND ");
                parentQuerySB.append(whereClauseSB);// NOSONAR

                parentQuerySB.// NOSONAR
                        append(ITEM)// NOSONAR
                        .append((i + 1))// NOSONAR
                        .append(DOT)// NOSONAR
                        .append(DISCRIMINATOR)// NOSONAR
                        .append(SPACE)// NOSONAR
                        .append("=")// NOSONAR
                        .append(SPACE)// NOSONAR
                        .append(LINK)// NOSONAR
                        .append(SPACE)// NOSONAR
                        .append(AND)// NOSONAR
                        .append(SPACE)// NOSONAR
                        .append(ITEM)// NOSONAR
                        .append((i + 1))// NOSONAR
                        .append(DOT)// NOSONAR
                        .append(DynamicQueryBuilder.UUID).// NOSONAR
                        append("=?")// NOSONAR
                        .append(SPACE)// NOSONAR
                        .append(AND)// NOSONAR
                        .append(SPACE)// NOSONAR
                        .append(ITEM)// NOSONAR
                        .append((i + 1))// NOSONAR
                        .append(DOT)// NOSONAR
                        .append(CONTEXTITEMNAME)// NOSONAR
                        .append("=?")// NOSONAR
                        .append(")");
                // Binds item(i+1).uuid and item(i+1).context in that order.
                params.add(uuid);
                params.add(contextName);

                if (i != depth) {// NOSONAR
                    parentQuerySB.append(UNION_ALL);// NOSONAR
                }
            }// NOSONAR
             // UNION_ALL to be appended to get the result set
            parentQuerySB.append(UNION_ALL);// NOSONAR
            parentQuerySB.append(SELECT).append(ITEM).append(1).append(DOT).append(ID).append(",").append(ITEM)
                    .append(1).append(DOT).append(UUID).append(",").append(ITEM).append(1)// NOSONAR
                    .append(DOT).append(PARENTITEMNAME).append(",").append(ITEM).append(1).append(DOT).append(NAME)// NOSONAR
                    .append(",").append("CASE WHEN ").append(ITEM).// NOSONAR
                    append(1).append(DOT).append(NAME).append(SPACE)// NOSONAR
                    .append("IN").append("(").append(SELECT).append(PARENTITEMNAME).append(FROM).append(ITEMS_TABLE)// NOSONAR
                    .append(WHERE).append(CONTEXTITEMNAME).append("=?").append(")").append(SPACE).append("then")// NOSONAR// NOSONAR
                    .append(SPACE).append(TRUE).append(SPACE).append("else").append(SPACE).append(FALSE).append(SPACE)// NOSONAR
                    .append("end as").append(SPACE).append("hasChildren").append(",");// NOSONAR

            // One parameter for this branch's hasChildren subquery.
            params.add(contextName);
            
            for (int j = 0; j < propertyDefinitionFields.values().length - 1; j++) {
                parentQuerySB.append(DEF).append((j + 1)).// NOSONAR
                        append(DOT).append(INTERNALVALUE).// NOSONAR
                        append(SPACE).append(AS_KEYWORD).// NOSONAR
                        append(SPACE).append(propertyDefinitionFields.values()[j]).append(",");// NOSONAR

            }

            parentQuerySB.append(DEF).append(propertyDefinitionFields.values().length).// NOSONAR
                    append(DOT).append(INTERNALVALUE).// NOSONAR
                    append(SPACE).append(AS_KEYWORD)// NOSONAR
                    .append(SPACE).append(DynamicQueryBuilder.CUSTOM_ORDER_COLUMN).append(FROM)// NOSONAR
                    .append(SPACE).append(ITEMS_TABLE).append(SPACE).append(ITEM).append(1)// NOSONAR
                    .append(SPACE).append(joinPropertyDefintionSB).append(fromClauseSB)// NOSONAR
                    .append(WHERE).append(whereClauseSB).append(ITEM).append(depth + 1).// NOSONAR
                    append(DOT).append("uuid").// NOSONAR
                    append("=?")// NOSONAR
                    .append(SPACE).append(SPACE).append(AND).append(SPACE).// NOSONAR
                    append(ITEM).// NOSONAR
                    append(1).// NOSONAR
                    append(DOT).// NOSONAR
                    append(DISCRIMINATOR).// NOSONAR
                    append("=").// NOSONAR
                    append(LINK).// NOSONAR
                    append(SPACE).//NOSONAR
                    append(AND).//NOSONAR
                    append(SPACE).//NOSONAR
                    append(ITEM).append(depth + 1).append(DOT).append(CONTEXTITEMNAME).append("=?");// NOSONAR
            
            // whereClauseSB now holds depth context placeholders, so depth parameters are added,
            // followed by the uuid and context of item(depth+1).
            for (int i = 1; i <= depth; i++) {
                params.add(contextName);
            }
            
            params.add(uuid);
            params.add(contextName);
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Get parent nodes, sql text: {}", parentQuerySB.toString());
            }
            
            sqlParameters.setQuery(parentQuerySB.toString());
            sqlParameters.setParams(params);
            
            // Returning a query
            return sqlParameters;
        }
    }

    /**
     * Generates the query that returns the depth value of the link item.
     *
     * @param contextName the context name
     * @param uuid the uuid
     * @return a select clause as a String
     */
    // method to generate depth of the nested element
    public static String generateQueryToGetDepth(String contextName, String uuid) {

        // if uuid or contextName is null or empty, then throws IllegalArgumentException

        if (uuid == null || uuid.equals("")) {
            LOGGER.warn(WarnLogEvents.LINK_TREE_GET_DEPTH_INVALID_ARGUMENT);
            throw new IllegalArgumentException("UUID cannot be null or empty" + uuid);
        } else if (contextName == null || contextName.equals("")) {
            LOGGER.warn(WarnLogEvents.LINK_TREE_GET_DEPTH_INVALID_ARGUMENT);
            throw new IllegalArgumentException("ContextName cannot be null or empty" + contextName);
        } else {
            // Declaring String Builders to perform the append operation when generating the query.
            StringBuilder calculateDepthSB = new StringBuilder(400);
            // checks whether there are any invalid keywords in the input parameters
            if (!invalidKeywords(uuid) && !invalidKeywords(contextName)) {
                // generating the query which return the depth
                calculateDepthSB.append(WITH)// NOSONAR
                        .append(SPACE)// NOSONAR
                        .append(ITEM)// NOSONAR
                        .append("(")// NOSONAR
                        .append(NAME)// NOSONAR
                        .append(",")// NOSONAR
                        .append(DEPTH1)// NOSONAR
                        .append(",")// NOSONAR
                        .append(UUID)// NOSONAR
                        .append(")")// NOSONAR
                        .append(SPACE)// NOSONAR
                        .append(AS_KEYWORD)// NOSONAR
                        .append(SPACE)// NOSONAR
                        .append("(")// NOSONAR
                        .append(SELECT)// NOSONAR
                        .append(ITEM)// NOSONAR
                        .append(1)// NOSONAR
                        .append(DOT)// NOSONAR
                        .append(NAME)// NOSONAR
                        .append(",")// NOSONAR
                        .append(0)// NOSONAR
                        .append(SPACE)// NOSONAR
                        .append(DEPTH1)// NOSONAR
                        .append(",")// NOSONAR
                        .append(ITEM)// NOSONAR
                        .append(1)// NOSONAR
                        .append(DOT)// NOSONAR
                        .append(UUID)// NOSONAR
                        .append(FROM)// NOSONAR
                        .append(ITEMS_TABLE)// NOSONAR
                        .append(SPACE)// NOSONAR
                        .append(ITEM)// NOSONAR
                        .append(1)// NOSONAR
                        .append(WHERE)// NOSONAR
                        .append(ITEM).// NOSONAR
                        append("1").// NOSONAR
                        append(DOT).// NOSONAR
                        append(PARENTITEMNAME).// NOSONAR
                        append("=")// NOSONAR
                        .append("?")// NOSONAR
                        .append(SPACE).// NOSONAR
                        append(AND)// NOSONAR
                        .append(SPACE).// NOSONAR
                        append(DISCRIMINATOR)// NOSONAR
                        .append("=")// NOSONAR
                        .append(LINK).// NOSONAR
                        append(SPACE).// NOSONAR
                        append(AND)// NOSONAR
                        .append(SPACE).
                                append(CONTEXTITEMNAME).
                                // adding the condition to evaluate contextname of the item
                                        append("=")// NOSONAR
                        .append("?")// NOSONAR
                        .append(UNION_ALL).
                        // selects name, (depth of the parent+1) and uuid to fetch the depth
                                append(SELECT)// NOSONAR
                        .append(ITEM).// NOSONAR
                        append(1).// NOSONAR
                        append(DOT).// NOSONAR
                        append(NAME)// NOSONAR
                        .append(",").// NOSONAR
                        append(ITEM).// NOSONAR
                        append("2").// NOSONAR
                        append(DOT).// NOSONAR
                        append(DEPTH1).// NOSONAR
                        append("+ 1").// NOSONAR
                        append(",").// NOSONAR
                        append(ITEM).// NOSONAR
                        append(1).// NOSONAR
                        append(DOT).// NOSONAR
                        append(UUID).
                        // adding from clause to get uuid of the result set obtained from the nested query
                                append(FROM)// NOSONAR
                        .append(ITEMS_TABLE).
                        // adding alias name to the from clause for query usage
                                append(SPACE).// NOSONAR
                                append(ITEM).// NOSONAR
                                append(1).// NOSONAR
                                append(",").// NOSONAR
                                append(ITEM).// NOSONAR
                                append(SPACE).// NOSONAR
                                append(ITEM).// NOSONAR
                                append("2").// NOSONAR
                                append(WHERE).// NOSONAR
                                append(ITEM).// NOSONAR
                                append("2").
                                // fetching name of the item by checking the parentItemName of the current item
                                        append(DOT).// NOSONAR
                                        append(NAME).// NOSONAR
                                        append("=").// NOSONAR
                                        append(ITEM).// NOSONAR
                                        append(1).// NOSONAR
                                        append(DOT).// NOSONAR
                                        append(PARENTITEMNAME).append(SPACE).append(AND)// NOSONAR
                        .append(SPACE).// NOSONAR
                                append(DISCRIMINATOR)// NOSONAR
                        .append("=").// NOSONAR
                                append(LINK).// NOSONAR
                                append(SPACE)// NOSONAR
                        .append(AND)// NOSONAR
                        .append(SPACE).
                                append(CONTEXTITEMNAME).// NOSONAR
                                append("=")// NOSONAR
                        .append("?")// NOSONAR
                        .append(")").append(SELECT).// NOSONAR
                        append(DEPTH1).// NOSONAR
                        append(FROM).// NOSONAR
                        append(ITEM).// NOSONAR
                        append(WHERE).// NOSONAR
                        append(UUID).// NOSONAR
                        append("=").// NOSONAR
                        append("?");

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Get depth, sql text: {}", calculateDepthSB.toString());
                }

                return calculateDepthSB.toString();// NOSONAR
            } else {
                LOGGER.error(ErrorLogEvents.LINK_TREE_GET_DEPTH_FOR_NUMBER_SQL_EXCEPTION);
                throw new IllegalArgumentException("ContextName/UUID is invalid");
            }
        }
    }

    /**
     * Invalid keywords test in the input params
     * 
     * @param inputParameter
     *            inputParameter which given as input.
     * @return boolean value
     */
    private static boolean invalidKeywords(String inputParameter) {

        // The match is on lowercased input, so the keyword list must stay lowercase. Fragments
        // such as " or " only match when padded with spaces exactly as listed.
        List<String> invalidKeywords = checkInvalidKeywords();

        for (String keyword : invalidKeywords) {
            if (inputParameter.toLowerCase().contains(keyword)) {
                return true;
            }
        }
        // a quote is not accepted in a context name or uuid
        if (inputParameter.contains("'")) {
            return true;
        }

        return false;
    }
    
    /**
     * list of invalid keywords tobe checked
     *
     * @return the list
     */
    private static List<String> checkInvalidKeywords() {

        // Fixed list, created again on each call.
        List<String> invalidKeywords = Arrays.asList(new String[] { "/", ";", " or ", "insert ", "update ", "delete ",
                "=", " and ", ".replace", ".trim", "join ", "/*", "*/", "//", "--" });
        return invalidKeywords;
    }

}
