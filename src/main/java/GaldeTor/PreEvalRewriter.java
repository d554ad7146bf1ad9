/*
 * Rewrites criteria expressions before execution. An unqualified column name that the session
 * resolver does not match for the current table's alias is evaluated once against an empty row
 * source and replaced by a constant of the evaluator's SQL type. If creating or running the
 * evaluator throws, or the expression is anything else, the base rewriter handles it unchanged.
 */
package GaldeTor;

public class PreEvalRewriter
   extends ExpressionRewriter
{
   private final QuerySession session;

   public PreEvalRewriter(QuerySession session)
   {
      this.session = session;
   }

  @Override
  protected SqlExpression rewrite(SqlExpression expr)
         throws Exception
  {
     if (expr instanceof ColumnExpression && clause == ExpressionRewriter.Clause.CRITERIA)
     {
         ColumnExpression cExpr = (ColumnExpression)expr ;

         String aliasName = null;

         // With no current table the resolver is asked with a null alias.
         if (currentTable != null)
             aliasName = currentTable.getAlias();

         boolean isColumn = session.getResolver().matches(aliasName,cExpr.getName());

         if (cExpr.isUnqualified() && isColumn == false)
         {
             Evaluator eval = null;

             try
             {
                 eval = Evaluator.create(session,currentTable,cExpr,null,null,null);
             }
             catch (Exception ex)
             {
                 // not evaluable here; the expression is processed normally.
             }

             // eval stays null only when create threw, leaving the column for normal processing.
             if (eval != null)
             {
                 Object o = null;
                 boolean success = true;
                 try
                 {
                    o = eval.evaluate(new EmptyResultSet());
                 }
                 catch (Exception ex)
                 {
                     success = false;
                 }

                 // A null result still becomes a constant, since only a thrown exception marks
                 // failure.
                 if (success)
                 {
                     // replace the expression with its evaluated constant value
                     int type = eval.getResultColumn().getSqlType();

                     ConstantValue cons = new ConstantValue(type,o, new String[0]);

                     return new  ConstantExpression(cons);
                 }
             }
         }
     }

     return super.rewrite(expr);
  }

  /**
   * Row source with no rows or columns, so only evaluations that need no row data can succeed.
   */
  private class EmptyResultSet
     implements ResultReader
  {
     @Override
     public boolean next()
             throws Exception
     {
         return false;
     }

     @Override
     public boolean hasRows()
             throws Exception
     {
        return false;
     }

     @Override
     public boolean isNull(int colDex)
             throws Exception
     {
        return false;
     }

     @Override
     public void close()
             throws Exception
     {
     }

     @Override
     public ColumnSchema[] getColumns()
             throws Exception
     {
        return new ColumnSchema[0];
     }


     @Override
     public Object getValue(int colIndex)
             throws Exception
     {
        // An evaluation that asks for a column value throws here, so success is false and the
        // expression is kept.
        throw MessageFormatter.create("PreEvalResultSet", "Feature is not supported.");
     }


     @Override
     public Object getRange(int startIndex, int length)
             throws Exception
     {
        throw MessageFormatter.create("PreEvalResultSet", "Feature is not supported.");
     }

     @Override
     public int getRowCount()
     {
        return 0;
     }

     @Override
     public int getColumnCount()
     {
         return 0;
     }

     @Override
     public void setHandler(RowHandler handler)
     {
     }

  }
}
