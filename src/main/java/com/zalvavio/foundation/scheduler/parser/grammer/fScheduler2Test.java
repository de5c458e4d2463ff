/*
 * Command-line check for a scheduler source file: args[0] names the file and args[1] names an
 * fInstanceFactory class whose task and trigger names are handed to the parser. It first validates
 * the file and, on a ParseException, prints the failing position and the token images the parser
 * expected. If validation passes, it parses the file again with a fresh parser and prints each
 * namespace the evaluation produced.
 */
package com.zalvavio.foundation.scheduler.parser.grammer;

import com.zalvavio.foundation.scheduler.parser.fInstanceFactory;
import com.zalvavio.foundation.scheduler.parser.fMetaNamespace;

import java.io.FileInputStream;
import java.util.Vector;

public class fScheduler2Test
{
  public static void main(String[] args)
  {
    if (args.length < 1) {
      System.out.println("Need to supply a file name");
      System.exit(1);
    }
    if (args.length < 2) {
      System.out.println("Need to supply a class name for the Task/Trigger factory");
      System.exit(1);
    }
    try {
      // The factory class is loaded by name and must have a public no-argument constructor for
      // newInstance to succeed.
      Class c = Class.forName(args[1]);
      fInstanceFactory rawFactory = (fInstanceFactory)c.newInstance();
      System.out.println("Validating the source");

      fScheduler yy = new fScheduler(new FileInputStream(args[0]), rawFactory.getTaskNames(), rawFactory.getTriggerNames());
      ParseException pE = yy.validate(new FileInputStream(args[0]));
      if (pE != null) {
        if (pE.currentToken != null) {
          System.out.println("Current token = " + pE.currentToken.toString());
          // The reported position is the end of the token that follows currentToken.
          Token tt = pE.currentToken.next;
          System.out.println("Error at line " + tt.endLine + " column " + tt.endColumn);
        }
        System.out.println("Expecting one of ");
        StringBuilder buff = new StringBuilder();
        if (pE.expectedTokenSequences.length != 0) {
          for (int i = 0; i < pE.expectedTokenSequences.length; i++) {
            for (int j = 0; j < pE.expectedTokenSequences[i].length; j++) {
              // Each entry of expectedTokenSequences is an index into tokenImage, so every
              // alternative's tokens are printed in sequence, separated by spaces.
              buff.append(pE.tokenImage[pE.expectedTokenSequences[i][j]]).append(" ");
            }
          }
        }
        System.out.println(buff);
      }
      else {
        System.out.println("Compiling the source");
        yy = new fScheduler(new FileInputStream(args[0]), rawFactory.getTaskNames(), rawFactory.getTriggerNames());
        try {
          // A ParseException here is swallowed, and the namespaces gathered so far are still
          // printed below.
          yy.evaluate();
        }
        catch (ParseException pE2)
        {
        }
        Vector tns = yy.getNameSpace();
        for (int i = 0; i < tns.size(); i++) {
          fMetaNamespace tn = (fMetaNamespace)tns.elementAt(i);
          System.out.println(tn.toString());
        }
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }
}
