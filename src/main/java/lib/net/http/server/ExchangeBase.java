/*
 * Abstract HttpExchange subclass adding only a protected no-argument constructor.
 */
package lib.net.http.server;

public abstract class ExchangeBase extends  HttpExchange {


    protected ExchangeBase(){

    }

}
