package com.jalvoro.javaclient.product.jpeg;

class ConnectRunner implements Runnable
{
    final ProductConnection outer;

    ConnectRunner(ProductConnection connection)
    {
        super();

        this.outer = connection;
    }

    public  void run()
    {
        this.outer.fetchAndLaunch();
    }
}
