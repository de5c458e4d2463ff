/*
 * Writes a channel's stored protobuf descriptor sets to disk, one file per set, inside a folder
 * named after the channel under the given destination. It refuses to write into an existing
 * non-empty folder, creates any missing directories, and returns how many files it wrote; a
 * channel with no descriptor sets creates nothing and returns 0.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.utils.fUtilities;
import com.zalvavio.nirvana.client.nAbstractChannel;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

public class ProtobufUtils 
{
    public static int exportDescriptors(String destinationPath, nAbstractChannel channel) throws com.zalvavio.nirvana.client.nIllegalArgumentException, IOException
    {
        int fileRemaining = 0;
        byte[][] descSets = channel.getStoreAttributes().getProtobufDescriptorSets();
        String [] fileNames = channel.getStoreAttributes().getProtobufDescriptorNames();
        String sFolderName = destinationPath + File.separator + channel.getStoreAttributes().getName();

        if(descSets != null)
        {
            int descFileNumberOnStore = channel.getStoreAttributes().getProtobufDescriptorSets().length;
            if (fileNames == null)
            {
                // A null names array becomes all-null names of the same length, so the else branch
                // below turns each one into an empty name.
                fileNames = new String[descFileNumberOnStore];
            }
            if(Files.exists(Paths.get(sFolderName)))
            {
                // Checked before any directory is created, so a rejected export leaves the disk
                // untouched.
                if(Files.newDirectoryStream(new File(sFolderName).toPath()).iterator().hasNext())
                {
                    throw new DirectoryNotEmptyException(" Directory already exists and it is not empty! Please provide another destination ");
                }
            }
            if(!Files.exists(Paths.get(destinationPath)))
            {
                try 
                {
                    // createDirectory fails with NoSuchFileException when a parent is missing, so
                    // the fallback builds the whole chain.
                    Files.createDirectory(Paths.get(destinationPath));
                } catch (NoSuchFileException e) 
                {
                    nConstants.logger.info("We need create the whole folder structure.");
                    Files.createDirectories(Paths.get(destinationPath));
                }
            }
            if(!Files.exists(Paths.get(sFolderName)))
            {
                try 
                {
                    Files.createDirectory(Paths.get(sFolderName));
                } catch (NoSuchFileException e) 
                {
                    Files.createDirectories(Paths.get(sFolderName));
                }
            }
            // With fewer names than sets, every file gets an empty name, not only the extras; e.g.
            // 3 sets with names ["a","b"] pass "" for all three.
            if(fileNames.length < descFileNumberOnStore)
            {
                for(int i = 1; i<= descFileNumberOnStore; i++)
                {
                    nameAndCreateFile(sFolderName, "", descSets, i);
                    fileRemaining++;
                }
            }
            else
            {
                for(int i = 1; i<= descFileNumberOnStore; i++)
                {
                    // Indices start at 1, so set i pairs with fileNames[i-1], and a null entry
                    // becomes an empty name.
                    nameAndCreateFile(sFolderName, fileNames[i-1]==null ? "" : fileNames[i-1], descSets, i);
                    fileRemaining++;
                }
            }
        }
        return fileRemaining;
    }

    private static void nameAndCreateFile(String sFolderName, String fileName, byte[][] descSets, int i) throws IOException
    {
        String name = fUtilities.formFileNameFormat(fileName, i);
        // Each file holds the matching descriptor set's bytes, written to the formatted name
        // inside sFolderName.
        fFile.writeAllBytes(sFolderName + File.separator + name, descSets[i-1]);
    }
}
