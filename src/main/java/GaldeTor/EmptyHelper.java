/*
 * HelperBase subclass adding nothing beyond the base constructor.
 */
package GaldeTor;

public class EmptyHelper
   extends HelperBase
{
   public EmptyHelper()
   {
      super();
   }
}
