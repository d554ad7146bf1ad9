package GaldeTor;

import java.sql.SQLException;
import java.sql.Types;

/**
 * The Procedure Parameter Metadata
 */
public abstract class ProcedureParameterMetaData {
    /**
     * The procedure supplies the parameter count, and every parameter lookup below goes to it with
     * a 0-based index.
     */
    ProcedureInfo procedure = null;
    private int paramCount;
    private int[] paramTypes;

    /**
     * Constructor
     */
    public ProcedureParameterMetaData(ProcedureInfo procedure) {
        // getParameterCount() is read once here. Later changes come only through
        // setParameterCount.
        this.procedure = procedure;
        this.paramCount = procedure.getParameterCount();
        // Every slot starts at zero, which getParamType reports as VARCHAR until setParamType
        // stores a type.
        this.paramTypes = new int[this.paramCount];
    }

    /**
     * No op
     *
     * @param iface the class
     * @return Boolean
     */
    public boolean isWrapperFor(Class<?> iface)
            throws SQLException {
        // This always returns false, whatever interface is asked for.
        return false;
    }


    /**
     * No op
     *
     * @param iface the class
     * @return Object
     */
    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> iface)
            throws SQLException {
        // This always returns null, whatever class is asked for.
        return null;
    }


    /**
     * Returns the fully-qualified name of the Java class whose instances
     * should be passed to the method <code>PreparedStatement.setObject</code>.
     *
     * @param param the first parameter is 1, the second is 2, ...
     * @return the fully-qualified name of the class in the Java programming
     * language that would be used by the method
     * <code>PreparedStatement.setObject</code> to set the value
     * in the specified parameter. This is the class name used
     * for custom mapping.
     * @throws java.sql.SQLException if an error occurs
     */
    public String getParameterClassName(int param)
            throws java.sql.SQLException {
        checkParamIndex(param);
        int type = getParameterType(param);
        // The class name comes from the type code, so it fails the same way getParameterType does.
        return SqlTypeNames.getClassName(type);
    }

    /**
     * Retrieves the number of parameters in the <code>PreparedStatement</code>
     * object for which this <code>ParameterMetaData</code> object contains
     * information.
     *
     * @return the number of parameters
     * @throws java.sql.SQLException if an error occurs
     */
    public int getParameterCount()
            throws java.sql.SQLException {
        return paramCount;
    }

    /**
     * Retrieves the designated parameter's mode.
     *
     * @param param the first parameter is 1, the second is 2, ...
     * @return <code>ParameterMetaData.parameterModeOut</code> for an output
     * parameter, <code>parameterModeInOut</code> for an in/out one, otherwise
     * <code>ParameterMetaData.parameterModeIn</code>
     * @throws java.sql.SQLException if an error occurs
     */
    public int getParameterMode(int param)
            throws java.sql.SQLException {
        checkParamIndex(param);
        try {
            // A procedure mode of 4 is reported as out and 2 as in/out. Every other mode value is
            // reported as in.
            int mode = procedure.getParameterMode(param - 1);
            if (mode != 4 && mode != 2) {
                return java.sql.ParameterMetaData.parameterModeIn;
            }
            return mode;

        } catch (OpException ex) {
            // Only the message text of the OpException is kept in the SQLException.
            throw new DriverSQLException(ex.getMessage());
        }
    }


    /**
     * Retrieves the designated parameter's name.
     *
     * @param index The index of the parameter to retrieves the name of
     * @return    The name of the parameter
     * @exception SQLException if an error occurs
     */
    public String getParameterName(int index) throws SQLException {
        checkParamIndex(index);
        try {
            // This converts the 1-based JDBC index to the procedure's 0-based one. This catch
            // takes any Exception, while the other getters catch only OpException.
            return procedure.getParameterName(index - 1);

        } catch (Exception ex) {
            throw new DriverSQLException(ex.getMessage());
        }
    }


    /**
     * Retrieves the SQL type of the designated parameter.
     *
     * @param param the first parameter is 1, the second is 2, ...
     * @return the SQL type from <code>java.sql.Types</code>
     * @throws java.sql.SQLException if an error occurs
     */
    public int getParameterType(int param)
            throws java.sql.SQLException {
        checkParamIndex(param);
        try {
            return procedure.getParameterType(param - 1);

        } catch (OpException ex) {
            throw new DriverSQLException(ex.getMessage());
        }
    }

    /**
     * Gets the database-specific type name for the designated parameter.
     *
     * @param index The ordinal position of the parameter to get the type of
     * @return    The name of the parameter type
     * @exception SQLException if an error occurs
     */

    public String getParameterTypeName(int index)
            throws java.sql.SQLException {
        checkParamIndex(index);
        // getParameterType checks the index again and already turns OpException into SQLException.
        int type = getParameterType(index);
        try {
            return SqlTypeNames.getTypeName(type);

        } catch (OpException ex) {
            // Only this getter builds its message with ExceptionText.describe instead of
            // getMessage.
            throw new DriverSQLException(ExceptionText.describe(ex));
        }
    }

    /**
     * Retrieves the designated parameter's number of decimal digits.
     *
     * @param param the first parameter is 1, the second is 2, ...
     * @return precision
     * @throws java.sql.SQLException if an error occurs
     */
    public int getPrecision(int param)
            throws java.sql.SQLException {
        checkParamIndex(param);
        try {
            return procedure.getPrecision(param - 1);

        } catch (OpException ex) {
            throw new DriverSQLException(ex.getMessage());
        }
    }

    /**
     * Retrieves the designated parameter's number of digits right of the
     * decimal point.
     *
     * @param param the first parameter is 1, the second is 2, ...
     * @return scale
     * @throws java.sql.SQLException if an error occurs
     */
    public int getScale(int param)
            throws java.sql.SQLException {
        checkParamIndex(param);
        try {
            return procedure.getScale(param - 1);

        } catch (OpException ex) {
            throw new DriverSQLException(ex.getMessage());
        }
    }

    /**
     * Retrieves whether null values are allowed in the designated parameter.
     *
     * @param param the first parameter is 1, the second is 2, ...
     * @return the nullability status of the given parameter; one of
     * <code>ParameterMetaData.parameterNoNulls</code> or
     * <code>ParameterMetaData.parameterNullable</code>
     * @throws java.sql.SQLException if an error occurs
     */
    public int isNullable(int param)
            throws java.sql.SQLException {
        checkParamIndex(param);
        try {
            // A true result from the procedure gives parameterNullable, and false gives
            // parameterNoNulls.
            if (procedure.isNullable(param - 1) != false) {
                return java.sql.ParameterMetaData.parameterNullable;
            }
            return java.sql.ParameterMetaData.parameterNoNulls;

        } catch (OpException ex) {
            throw new DriverSQLException(ex.getMessage());
        }
    }

    /**
     * Retrieves whether values for the designated parameter can be signed
     * numbers.
     *
     * @param param the first parameter is 1, the second is 2, ...
     * @return always <code>false</code>
     * @throws java.sql.SQLException if an error occurs
     */
    @SuppressWarnings("UnusedParameters")
    public boolean isSigned(int param)
            throws java.sql.SQLException {
        // This is always false, and param is neither checked nor read.
        return false;
    }

    void setParameterCount(int count)
            throws SQLException {
        // The allowed range is 0 through the procedure's own count, inclusive. A negative count or
        // a larger one throws before any state changes.
        if (count < 0 || count > procedure.getParameterCount()) {
            throw new DriverSQLException(Messages.format("Procedure may have at most {0} parameters.", procedure.getParameterCount()));
        }

        this.paramCount = count;

        // The new array replaces the old one, so every type set earlier is lost and reads as
        // VARCHAR again.
        this.paramTypes = new int[count];
    }

    void setParamType(int index, int type)
            throws SQLException {
        checkParamIndex(index);
        // The index is 1-based, so setParamType(1, t) writes slot 0.
        this.paramTypes[index - 1] = type;
    }


    int getParamType(int index)
            throws SQLException {
        checkParamIndex(index);
        // Zero marks an unset slot. For example, if only parameter 1 was set, getParamType(2)
        // returns Types.VARCHAR.
        if (paramTypes[index - 1] == 0) {
            return Types.VARCHAR;
        }
        return paramTypes[index - 1];
    }


    void checkParamIndex(int pIndex)
            throws SQLException {
        boolean valid = true;
        // The bound comes from getParameterCount(), so it follows setParameterCount and any
        // override.
        int pCount = getParameterCount();
        // Indexes below 1 and indexes above the current count are rejected.
        if (pIndex < 1 || pIndex > pCount) {
            valid = false;
        }
        if (valid == false) {
            throw new DriverSQLException(Messages.format("Index [{0}] in the parameter metadata is out of range.", pIndex));
        }
    }
}
