package com.jalvoro.javaclient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedAction;

final class ResourceCopier implements PrivilegedAction 
{
   final String filePath;
   final String resourcePath;

   ResourceCopier(String filePath, String resourcePath) 
   {
      this.filePath = filePath;
      this.resourcePath = resourcePath;
   }

   public Boolean copyResource()
   {
      try {
         File outFile = new File(filePath);
         InputStream input = ThreadUtil.class.getResourceAsStream(resourcePath);
         OutputStream output = new BufferedOutputStream(new FileOutputStream(outFile));

         int iRead;
         byte[] data = new byte[2048];

         while ((iRead = input.read(data)) > 0)
            output.write(data, 0, iRead);

         output.flush();
         output.close();

         input.close();
         return Boolean.TRUE;
      }
      catch (Exception e) {
      }

      return Boolean.FALSE;
   }

   @Override
   public Object run() 
   {
      return copyResource();
   }
}
